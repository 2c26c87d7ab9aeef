/*
 * Screen that shows the MyFitnessPal connection state and finishes a pending authorization. On
 * each resume it registers a local receiver and looks for an authorization code. It takes the code
 * from the current intent's extra if present, else from a code stored in shared preferences. It
 * hands that code to RegistrationHandler; otherwise it just renders the stored status. When a
 * mfp_connection_settings_update broadcast arrives, the receiver refreshes the status and may send
 * the user back to InitializationActivity or MainActivity.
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
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import nl.tornebex.healthsync.util.InitializationHelper
import nl.tornebex.healthsync.util.RegistrationHandler
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class MFPActivity: AppCompatActivity() {
    /**
     * Reset to false on every resume and set only when the current intent carries the
     * invoked_by_user extra; the receiver uses it to decide whether to navigate away.
     */
    private var invokedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfp)

        val resetExplanationView = findViewById<TextView>(R.id.reset_explanation)
        resetExplanationView?.text = getString(R.string.generic_reset_explanation, getString(
            R.string.myfitnesspal))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the onResume that follows read the new extras instead
        // of those of the original launch intent.
        setIntent(intent)
    }

    public override fun onPause() {
        super.onPause()
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // this screen is paused are not handled here.
        unregisterReceiver(connectionReceiver)
    }

    public override fun onResume() {
        super.onResume()
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        invokedByUser = false

        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            this, connectionReceiver,
            IntentFilter("mfp_connection_settings_update"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        Utilities.log(this, "invoking MFPActivity on resume")
        val intent = this.getIntent()

        // The stored code is read first and then cleared with a synchronous commit, so a parked
        // code is consumed by at most one resume.
        val code = sharedPref.getString(getString(R.string.process_mfp_registration_key), null)
        // clear the key that is used to process the registration
        with (sharedPref.edit()) {
            putString(getString(R.string.process_mfp_registration_key), null)
            commit()
        }
        val notificationManager = NotificationManagerCompat.from(this)
        var processing = false
        Utilities.log(this, "MFPActivity intent is not null: " + (null != intent))
        // A code in the intent takes precedence; the stored code has already been cleared and is
        // then ignored. If the extra exists but holds null, nothing is processed and the plain
        // status is shown.
        if (null != intent && intent.hasExtra(getString(R.string.mfp_registration_key))) {
            val receivedCode = intent.getStringExtra(getString(R.string.mfp_registration_key))
            // The extra is removed because the intent is kept across resumes; without this the
            // same code would be processed again on the next resume.
            intent.removeExtra(getString(R.string.mfp_registration_key))
            Utilities.log(this, "mfp code received: ${null != receivedCode} stored: ${null != code}")
            if (null != receivedCode) {
                processing = true
                val statusView = findViewById<TextView>(R.id.mfp_connection_status)
                statusView.setText(getString(R.string.processing_oauth_authorization))
                RegistrationHandler.process(this , receivedCode)
            }
        } else if (null != code && code.length > 0) {
            Utilities.log(this, "MFP code stored")
            val statusView = findViewById<TextView>(R.id.mfp_connection_status)
            statusView.setText(getString(R.string.processing_oauth_authorization))
            notificationManager.cancel(9993)
            RegistrationHandler.process(this , code)
            processing = true
        }

        if (null != intent && intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }

        // While a code is being processed, the status line keeps the processing text until the
        // receiver refreshes it.
        if (!processing) {
            updateConnectionStatus()
        }
    }

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@MFPActivity)
            val initializationRunning = sharedPref.getBoolean(getString(R.string.initialization_running), false)
            // Navigation happens unless the user opened this screen directly and no initialization
            // is running. For example, a stored initialization value of 99 leads to MainActivity.
            // Any other value, including the -1 default when unset, leads to
            // InitializationActivity.
            if (initializationRunning || !invokedByUser) {
                // return to MainActivity or InitializationActivity
                val initialization = sharedPref.getInt(getString(R.string.initialization), -1)
                val intent = if (initialization != 99) Intent(this@MFPActivity, InitializationActivity::class.java) else Intent(this@MFPActivity, MainActivity::class.java)
                // CLEAR_TOP together with finish() removes this screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * The error flag defaults to true, so a missing preference is shown as an error. The account
     * name is written only on success, so on error the view keeps its previous text. The result is
     * false on error, but callers here ignore it.
     */
    private fun updateConnectionStatus(): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        val accountName = sharedPref.getString(getString(R.string.mfp_user_id), "")
        val error = sharedPref.getBoolean(getString(R.string.mfp_connection_error), true)

        Utilities.log(this, "mfp activity update data invoked, error: " + error)

        val statusView = findViewById<TextView>(R.id.mfp_connection_status)
        val accountNameView = findViewById<TextView>(R.id.mfp_user_id)
        var successfullyProcessed = true
        if (!error) {
            statusView.text = getString(R.string.ok_button_text)
            accountNameView.text = accountName
        } else {
            statusView.text = (getString(R.string.error_status))
            successfullyProcessed = false
        }
        return successfullyProcessed
    }



    /**
     * The error flag is set before disconnecting so that any later status refresh shows an error
     * rather than a stale OK.
     */
    fun deauthorize(view: View) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        with (sharedPref.edit()) {
            putBoolean(getString(R.string.mfp_connection_error), true)
            commit()
        }

        SyncSettings.disconnect(this, "myfitnesspal")
        onBackPressed()
    }

    /**
     * Shows a cancellable dialog whose OK button resets initialization through
     * InitializationHelper. Cancel, back, or a tap outside only close it.
     */
    fun onClickIcon(view: View) {
        val dialog = AlertDialog.Builder(this).create()
        // create a generic dialog for all devices
        with (dialog) {
            // The HTML-formatted message is used only on Android N and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setMessage(
                    Html.fromHtml(
                        getString(R.string.mfp_initialization_notification_message),
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
            } else {
                setMessage(
                    getString(
                        R.string.generic_connection_initialization_message, getString(
                            R.string.coros
                        )
                    )
                )
            }
            setTitle(getString(R.string.title_activity_coros))
            setIcon(R.mipmap.ic_launcher)
            setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text), DialogInterface.OnClickListener(function = { dlg: DialogInterface, _: Int ->
                dlg.dismiss()
                InitializationHelper.reset(this@MFPActivity)
            }))
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text), DialogInterface.OnClickListener(function = { dlg: DialogInterface, _: Int ->
                dlg.dismiss()
            }))
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    companion object
}
