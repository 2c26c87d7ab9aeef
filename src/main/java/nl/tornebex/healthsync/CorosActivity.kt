/*
 * Shows and manages the Coros connection screen. It displays connection status and user id from
 * the default SharedPreferences, lets the user start authorization from a dialog, and lets the
 * user remove the connection. onNewIntent stores each new launch intent, and onResume, which runs
 * after it, takes an authorization code from the first source that applies: an app-link URI, an
 * intent extra, a stored preference, or a special stored token. It then consumes that source so
 * the code is handled once. A receiver registered in onResume and removed in onPause redraws the
 * status on connection updates and may move on to the next screen.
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
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.CorosSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class CorosActivity : AppCompatActivity() {

    /**
     * Reset to false in each onResume and set only when the launch intent carries a true
     * invoked_by_user extra; the receiver uses it to decide whether to stay on this screen.
     */
    private var invokedByUser: Boolean = false
    /**
     * Holds the back callback registered in setupBackCallback; it is set once from onCreate.
     */
    private var backPressedCallback: OnBackPressedCallback? = null


    /**
     * The callback is tied to this activity's lifecycle, so it only gets back presses while the
     * activity is at least started and is dropped on destroy; every back press just finishes this
     * activity.
     */
    private fun setupBackCallback() {
        backPressedCallback = onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        backPressedCallback?.isEnabled = true
    }

    /**
     * Redraws the status first, then stays here only when initialization_running is false and
     * invokedByUser is true. Example: a user-opened screen outside initialization returns early.
     * With initialization_running true, or invokedByUser false, it opens the next screen.
     */
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // refresh the connection status
            updateConnectionStatus()
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@CorosActivity)
            if (!prefs.getBoolean(getString(R.string.initialization_running), false) &&
                invokedByUser
            ) {
                return
            }
            // start the next activity
            val activityIntent = if (prefs.getInt(
                    getString(R.string.initialization), -1)
                != 99) {
                // Any stored initialization value other than 99, including the default -1 when the
                // key is absent, leads to InitializationActivity; only exactly 99 goes to
                // MainActivity.
                Intent(this@CorosActivity, InitializationActivity::class.java)
            } else {
                Intent(this@CorosActivity, MainActivity::class.java)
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
     * Layout click handler for the disconnect button; the View is not used. commit() writes both
     * flags synchronously, so they are stored before CorosSync.init and the removal of the "coros"
     * service connection run.
     */
    fun deauthorize(@Suppress("UNUSED_PARAMETER") v: View) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean(getString(R.string.direct_coros_app_link_received), false)
        editor.putBoolean(getString(R.string.coros_connection_error), true)
        editor.commit()
        CorosSync.init(this)
        SyncSettings.removeServiceConnection(this, "coros")
        finish()
    }

    /**
     * Builds a cancellable dialog. OK starts authorization through onConfirmReset, while Cancel,
     * back or a tap outside only dismiss it.
     */
    fun onClickIcon(@Suppress("UNUSED_PARAMETER") v: View) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
            .create()
        // On N and later the Coros-specific message is shown with its HTML parsed. Older versions
        // show the generic plain-text message instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.fromHtml with a mode flag exists only from API 24 (N), which is why this call
            // sits behind the version check.
            alertDialog.setMessage(
                Html.fromHtml(getString(R.string.coros_initialization_notification_message), HtmlCompat.FROM_HTML_MODE_LEGACY))
        } else {
            alertDialog.setMessage(getString(R.string.generic_connection_initialization_message, getString(R.string.coros)))
        }
        alertDialog.setTitle(getString(R.string.title_activity_coros))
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
        CorosSync.startAuthorization(this)
    }

    private fun onCancelDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * Returns true only when coros_connection_error is false. The flag defaults to true, so a
     * missing key counts as an error: the error text is shown and the deauthorize button is
     * hidden. The user id view is only written in the OK case, so after an error it keeps its
     * previous text.
     */
    private fun updateConnectionStatus(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val userId = prefs.getString(getString(R.string.coros_user_id), "")
        val errorStatus = prefs.getBoolean(getString(R.string.coros_connection_error), true)
        Utilities.log(this, "coros activity update data invoked, error: $errorStatus" )
        val connectionStatus = this.findViewById<View>(R.id.coros_connection_status) as TextView
        val userIdView = this.findViewById<View>(R.id.coros_user_id) as TextView
        val btnCorosDeauth = this.findViewById<View>(R.id.bt_coros_deauth) as Button

        if (!errorStatus) {
            connectionStatus.text = getString(R.string.ok_button_text)
            userIdView.text = userId
            btnCorosDeauth.visibility = View.VISIBLE
            return true
        } else {
            btnCorosDeauth.visibility = View.GONE
            connectionStatus.text = getString(R.string.error_status)
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coros)
        setupBackCallback()
        val explanationTextView = this.findViewById<TextView>(R.id.reset_explanation)
        // The reset explanation is filled from a generic template with the Coros name; the ?.
        // skips it if the layout has no reset_explanation view.
        explanationTextView?.text = getString(R.string.generic_reset_explanation, getString(R.string.coros))
    }

    /**
     * onResume follows onNewIntent and reads intent, so replacing it here makes the new redirect
     * or extra the one that is processed, not the original launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // used for the Coros authorization -> updates the intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Balances the registration in onResume, so the receiver is only active while the activity
        // is in the foreground.
        unregisterReceiver(connectionReceiver)
    }

    /**
     * Order matters: invokedByUser is reset, the receiver is registered, and then the stored
     * registration code is read and cleared at once so it is used only once. Only the first
     * matching source is handled: app-link URI, intent extra, stored code, then a stored access
     * token containing "healthsync". processingAuth becomes true whenever a token request starts,
     * which keeps the processing text from being replaced at the end.
     */
    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var processingAuth = false
        invokedByUser = false
        // RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts, and the action string
        // must match the one used when the update is sent.
        ContextCompat.registerReceiver(
            this,
            connectionReceiver,
            IntentFilter("nl.tornebex.healthsync.COROSCONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        Utilities.log(this, "invoking CorosActivity on resume")
        val accessToken = prefs.getString(getString(R.string.coros_auth_token), null)
        val intentLaunch = intent
        // get the stored registration code
        val storedCode = prefs.getString(getString(R.string.process_coros_registration_key), null)
        val editor = prefs.edit()
        // reset the storedCode
        editor.putString(getString(R.string.process_coros_registration_key), null).commit()
        val nm = NotificationManagerCompat.from(this)

        Utilities.logDebug(this, "CorosActivity intent is not null: ${intentLaunch != null }")
        Utilities.logDebug(this, "CorosActivity intent has data: ${intentLaunch.data != null }")

        // Example: a redirect with this authority and a code query parameter starts a token
        // request. Without a code parameter, the notification is still cancelled and the data
        // cleared, but processingAuth stays false and the status is redrawn at the end.
        if (intentLaunch.data?.authority == "server.healthsync.app") {
            // handle the OAuth redirect
            editor.putBoolean(getString(R.string.direct_coros_app_link_received), true).commit()
            val code = intentLaunch.data?.getQueryParameter("code")
            Utilities.logDebug(this, "coros intent code received: ${code != null}")
            nm.cancel(9994)
            if (code != null) {
                this.findViewById<TextView>(R.id.coros_connection_status)
                    .setText(R.string.processing_oauth_authorization)
                CorosSync.requestTokenInBackground(this, code)
                processingAuth = true
            }
            nm.cancel(9994)
            // clear intent data to prevent re-processing the same code
            editor.putString(getString(R.string.process_coros_registration_key), null).commit()
            intentLaunch.data = null
            // Each branch that handles a code also removes coros_auth_token, so the special-token
            // branch cannot fire on a later resume.
            editor.remove(getString(R.string.coros_auth_token)).commit()
        } else if (intentLaunch.hasExtra(getString(R.string.coros_registration_key))) {
            val receivedCode = intentLaunch.getStringExtra(getString(R.string.coros_registration_key))
            // Removing the extra keeps a later onResume with the same intent from sending the code
            // again.
            intentLaunch.removeExtra(getString(R.string.coros_registration_key))
            Utilities.logDebug(this, "coros code received: ${receivedCode != null} stored: ${storedCode != null}")
            if (receivedCode != null) {
                this.findViewById<TextView>(R.id.coros_connection_status)
                    .setText(R.string.processing_oauth_authorization)
                CorosSync.requestTokenInBackground(this, receivedCode)
                processingAuth = true
            }
            editor.remove(getString(R.string.coros_auth_token)).commit()
        } else if (storedCode != null && storedCode.isNotEmpty()) {
            // storedCode holds the value read before the preference was cleared above, so the code
            // is still available here; an empty string counts as no code.
            Utilities.logDebug(this, "Coros code stored")
            val connectionStatus = this.findViewById<TextView>(R.id.coros_connection_status)
            connectionStatus.setText(R.string.processing_oauth_authorization)
            processingAuth = true
            nm.cancel(9994)
            CorosSync.requestTokenInBackground(this, storedCode)
            editor.remove(getString(R.string.coros_auth_token)).commit()
        } else if (accessToken != null && accessToken.contains("healthsync")) {
            // The stored token is passed to CorosSync.retrieveAuthCode to obtain a code, which
            // then goes through the same requestTokenInBackground call as the other branches.
            Utilities.log(this, "processing special coros auth token - retrieve code from server")
            // The lookup runs on the IO dispatcher in lifecycleScope, so it is cancelled if the
            // activity is destroyed. onResume does not wait for it, and at most two retrieval
            // attempts are made. accessToken is a captured local, so removing the preference below
            // does not affect the running lookup.
            lifecycleScope.launch(Dispatchers.IO) {
                // retry once when no code is returned
                var code = CorosSync.retrieveAuthCode(this@CorosActivity, accessToken)
                if (code == null) {
                    code = CorosSync.retrieveAuthCode(this@CorosActivity, accessToken)
                }
                if (code != null) {
                    CorosSync.requestTokenInBackground(this@CorosActivity, code)
                } else {
                    Utilities.log(this@CorosActivity, "no coros code received")
                }
            }
            processingAuth = true
            // Remove pending code notification, if active
            nm.cancel(9994)
            // Update GUI to show processing status
            val connectionStatus = this.findViewById<TextView>(R.id.coros_connection_status)
            connectionStatus.setText(R.string.processing_oauth_authorization)
            // reset the coros_auth_token
            editor.remove(getString(R.string.coros_auth_token)).commit()
        }
        val invokedByUserKey = getString(R.string.invoked_by_user)
        // Only an explicit true extra marks the screen as user-opened; a missing extra leaves the
        // false set at the start of onResume.
        if (intentLaunch.getBooleanExtra(invokedByUserKey, false)) {
            invokedByUser = true
        }
        // If no token request started, the status is redrawn now; otherwise the processing text
        // stays until the connection broadcast calls updateConnectionStatus.
        if (!processingAuth) {
            updateConnectionStatus()
        }
    }

    companion object
}
