/*
 * Runs the Schrittmeister connection screen. onResume registers a not-exported receiver for
 * connection-settings updates and then looks for an authorization code in three places: an app
 * link from this host, a registration extra, then a code stored in preferences. The first code
 * found goes to SchrittmeisterClient.runCodeExchange; with none, the status is refreshed. The
 * status depends on both SchrittmeisterClient.hasFullScope and the stored error flag, and a
 * missing scope outside initialization is stored as an error. The icon opens a dialog whose OK
 * button opens the authorization page.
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
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SchrittmeisterClient
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class SchrittmeisterActivity : AppCompatActivity() {
    /**
     * Set from the invoked_by_user extra on each resume; the receiver reads it to keep the screen
     * open for users.
     */
    private var invokedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schrittmeister)

        val explanationView = findViewById<TextView>(R.id.reset_explanation)
        // The explanation text is set only when the layout contains the view.
        explanationView?.text = getString(R.string.generic_reset_explanation, getString(R.string.schrittmeister))
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so onResume reads the code or extras of the newest launch.
        setIntent(intent)
    }

    public override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; both must run for every resume and pause.
        unregisterReceiver(connectionReceiver)
    }

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshStatusFromReceiver()
            // go back to the initialization or main screen
            val settings = PreferenceManager.getDefaultSharedPreferences(this@SchrittmeisterActivity)
            val initializationRunning = settings.getBoolean(
                getString(R.string.initialization_running),
                false
            )
            val errorOccurred = settings.getBoolean(
                getString(R.string.schrittmeister_connection_error),
                false
            )
            // Example: initialization not running, invokedByUser false and no error leaves this
            // screen; a stored error or a user launch keeps it open.
            if (initializationRunning || (!invokedByUser && !errorOccurred)) {
                val mainIntent: Intent
                // Any stored initialization value other than 99, including the -1 default, routes
                // to InitializationActivity; only 99 goes to MainActivity.
                if (settings.getInt(getString(R.string.initialization), -1) != 99) {
                    mainIntent =
                        Intent(this@SchrittmeisterActivity, InitializationActivity::class.java)
                } else {
                    mainIntent =
                        Intent(this@SchrittmeisterActivity, MainActivity::class.java)
                }
                // CLEAR_TOP plus finish keeps this screen off the back stack when returning.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(mainIntent)
                finish()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        invokedByUser = false
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.SCHRITTMEISTERCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        Utilities.log(this, "invoking Schrittmeister activity on resume")

        val intent = this.intent
        // The stored code is copied to a local and cleared with a synchronous commit before the
        // branches run, so it is exchanged at most once; the stored-code branch uses the local
        // copy.
        val storedCode = settings.getString(getString(R.string.process_schrittmeister_registration_key), null)
        val editor = settings.edit()
        editor.putString(getString(R.string.process_schrittmeister_registration_key), null)
        editor.commit()

        var codeFound = false
        val mNotificationManager =
            NotificationManagerCompat.from(this)
        Utilities.log(this, "SchrittmeisterActivity intent is not null: ${intent != null}")
        Utilities.log(this, "SchrittmeisterActivity intent data: ${intent.data}")
        val data = intent.data
        // Only the first matching branch runs, so an app link takes precedence over an extra, and
        // an extra over a stored code.
        if (data?.authority == "server.appserver.example") {
            // True only for the app-link branch; the other two branches store false.
            editor.putBoolean(getString(R.string.direct_schrittmeister_app_link_received), true)
            editor.commit()
            val data = intent.data
            val code = data?.getQueryParameter("code")
            Utilities.log(this, "Schrittmeister intent code received: $code")
            // cancel notification
            mNotificationManager.cancel(SCHRITTMEISTER_NOTIFICATION_ID)
            if (code != null) {
                // Setting codeFound skips the refresh below, so the processing text stays until
                // the receiver updates the views.
                codeFound = true
                // process authorization
                val connectionStatus = findViewById<TextView>(R.id.schrittmeister_connection_status)
                connectionStatus.text = getString(R.string.processing_oauth_authorization)
                SchrittmeisterClient.runCodeExchange(this, code)
            }
            // cancel notification
            mNotificationManager.cancel(SCHRITTMEISTER_NOTIFICATION_ID)
            // reset the stored code
            editor.putString(getString(R.string.process_schrittmeister_registration_key), null)
            editor.commit()
            // reset intent data
            intent.setData(null)
        } else if (intent.hasExtra(getString(R.string.schrittmeister_registration_key))) {
            editor.putBoolean(getString(R.string.direct_schrittmeister_app_link_received), false)
            editor.commit()
            val code = intent.getStringExtra(getString(R.string.schrittmeister_registration_key))
            // The extra is removed after reading, so a later resume of the same intent does not
            // exchange the same code again.
            intent.removeExtra(getString(R.string.schrittmeister_registration_key))
            Utilities.log(this, "schrittmeister code received: $code stored: $storedCode")
            if (code != null) {
                codeFound = true
                // process authorization
                val connectionStatus =
                    findViewById<TextView>(R.id.schrittmeister_connection_status)
                connectionStatus.text = getString(R.string.processing_oauth_authorization)
                SchrittmeisterClient.runCodeExchange(this, code)
            }
        } else if ((storedCode != null) && (storedCode.isNotEmpty())) {
            // Reached only when the intent had neither an app link from that host nor the
            // registration extra.
            Utilities.log(this, "schrittmeister code stored: $storedCode")
            editor.putBoolean(getString(R.string.direct_schrittmeister_app_link_received), false)
            editor.commit()
            val connectionStatus =
                findViewById<TextView>(R.id.schrittmeister_connection_status)
            connectionStatus.text = getString(R.string.processing_oauth_authorization)
            mNotificationManager.cancel(SCHRITTMEISTER_NOTIFICATION_ID)
            codeFound = true
            // process authorization
            SchrittmeisterClient.runCodeExchange(this, storedCode)
        }
        // The extra is not removed, so every resume of the same intent counts as user-invoked.
        if (intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }
        if (!codeFound) {
            refreshStatus()
        }
    }

    fun onClickSchrittmeisterIcon(view: View?) {
        // Show initialization dialog
        val alertDialog = AlertDialog.Builder(this@SchrittmeisterActivity, R.style.AlertDialogMaterialStyle).create()
        // On API 29 and above the message is parsed from HTML in legacy mode; below that, a plain
        // generic message naming the service is shown instead.
        if (Build.VERSION.SDK_INT >= 29) {
            alertDialog.setMessage(
                Html.fromHtml(
                    getString(R.string.schrittmeister_initialization_notification_message),
                    Html.FROM_HTML_MODE_LEGACY
                )
            )
        } else {
            alertDialog.setMessage(
                getString(
                    R.string.generic_connection_initialization_message, getString(
                        R.string.schrittmeister
                    )
                )
            )
        }
        alertDialog.setTitle(getString(R.string.title_activity_schrittmeister))
        alertDialog.setIcon(R.mipmap.ic_launcher)
        // OK goes through onConfirmReset, which dismisses the dialog and opens the authorization
        // page; cancel, back or an outside touch only dismisses it.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.ok_button_text)
        ) { dialog, which -> onConfirmReset(this@SchrittmeisterActivity, dialog, which) }
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.cancel_button_text)
        ) { dialog, _ -> dialog.dismiss() }
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    fun deauthorize(v: View?) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putBoolean(getString(R.string.direct_schrittmeister_app_link_received), false)
        editor.putBoolean(getString(R.string.schrittmeister_connection_error), true)
        // commit writes the flags synchronously, so they are stored before requestDeletion and
        // disconnect run.
        editor.commit()

        SchrittmeisterClient.requestDeletion(this)

        SyncSettings.disconnect(this, "schrittmeister")

        finish()
    }

    private fun refreshStatusFromReceiver(): Boolean {
        return refreshStatus()
    }

    private fun refreshStatus(): Boolean {
        return updateStatus()
    }

    /**
     * There are four outcomes. Full scope with no error shows the OK text, the user id and the
     * deauthorize button, and returns true. Missing scope during initialization shows the OK text
     * with the button hidden and stores no error. Missing scope otherwise stores the error and
     * shows the scope-missing text. Full scope with a stored error shows the error text. The last
     * three return false.
     */
    private fun updateStatus(): Boolean {

        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // hostName holds the result of SchrittmeisterClient.getUserId and is shown in the user id
        // view.
        val hostName = SchrittmeisterClient.getUserId(this)
        val scopeOk = SchrittmeisterClient.hasFullScope(this)
        val errorOccurred = settings.getBoolean(getString(R.string.schrittmeister_connection_error), false)
        Utilities.log(this,"Schrittmeister activity update data invoked, scope ok: $scopeOk error: $errorOccurred")

        val textView = findViewById<TextView>(R.id.schrittmeister_connection_status)
        val schaapHost = findViewById<TextView>(R.id.schrittmeister_user_id)
        val deauthorize = findViewById<Button>(R.id.bt_schrittmeister_deauth)
        if (scopeOk && !errorOccurred) {
            textView.text = getString(R.string.ok_button_text)
            schaapHost.setText(hostName)
            deauthorize.visibility = View.VISIBLE
            return true
        }

        // scope not ok
        if (!scopeOk) {
            // Application is not sufficiently authorized
            if (settings.getBoolean(
                    getString(R.string.initialization_running),
                    false
                )
            ) { // initialization running
                // During initialization a missing scope is not stored as an error; the view still
                // reads OK, but the method returns false.
                deauthorize.visibility = View.GONE
                textView.text = getString(R.string.ok_button_text)
                schaapHost.setText(hostName)
            } else {    // not in initialization so reset here
                // Storing the error makes the receiver's errorOccurred check keep this screen open
                // on the next update.
                val editor = settings.edit()

                // set error occurred
                editor.putBoolean(
                    getString(R.string.schrittmeister_connection_error),
                    true
                )
                editor.apply()

                deauthorize.visibility = View.GONE
                textView.text = getString(R.string.schrittmeister_error_scope_missing)
            }
            return false
        }
        // Reached only with full scope and a stored error; the deauthorize button's visibility is
        // left as it was.
        textView.text = getString(R.string.error_status)
        return false
    }

    companion object {
        /**
         * Public so that the notification with this id can be cancelled by id; onResume cancels it
         * once a code arrives.
         */
        const val SCHRITTMEISTER_NOTIFICATION_ID = 9997
        private fun onConfirmReset(
            activity: SchrittmeisterActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            // The dialog is dismissed before the authorization page opens, so it is not left
            // showing when the user returns.
            dialog.dismiss()
            SchrittmeisterClient.openAuthorizePage(activity)
        }
    }
}
