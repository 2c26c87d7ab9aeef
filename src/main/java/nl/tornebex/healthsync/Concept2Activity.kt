/*
 * Shows the Concept2 connection state and completes its OAuth link when the screen resumes with a
 * code. onResume takes the code from the intent's registration extra or from a stored registration
 * key. It hands the code to OAuthHelper.requestConcept2TokenAsync and shows a processing status;
 * with no code it draws the state from OAuthHelper and the error flag in preferences. A receiver
 * registered in onResume and removed in onPause listens for the connection update. It redraws the
 * status and may move on to the initialization or main screen. The icon opens a confirmation
 * dialog before authorization starts, and deauthorize flags an error, resets and disconnects.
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
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.OAuthHelper
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class Concept2Activity : AppCompatActivity() {
    private var invokedByUser = false

    /**
     * Active only between onResume and onPause. It redraws the status before deciding whether to
     * navigate away.
     */
    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()

            val preferences = PreferenceManager.getDefaultSharedPreferences(this@Concept2Activity)
            val initializationRunning = preferences.getBoolean(getString(R.string.initialization_running), false)

            // The error flag plays no part here. The screen is left whenever initialization is
            // running or the screen was not opened by the user.
            if (initializationRunning || !invokedByUser) {
                val nextScreen: Intent
                val initializationStatus = preferences.getInt(getString(R.string.initialization), -1)
                // Status 99 goes to MainActivity. Any other value goes to InitializationActivity,
                // including -1 when nothing is stored.
                if (initializationStatus != 99)
                    nextScreen = Intent(
                        this@Concept2Activity,
                        InitializationActivity::class.java
                    )
                else
                    nextScreen =
                        Intent(this@Concept2Activity, MainActivity::class.java)
                // CLEAR_TOP together with finish means Back does not return to this screen.
                nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(nextScreen)
                finish()
            }
        }
    }


    /**
     * Keeps the newest intent, so onResume reads the code that has just arrived.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()

        // de-register broadcast lister
        unregisterReceiver(connectionReceiver)
    }

    override fun onResume() {
        super.onResume()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // register broadcast lister for connection update
        val filter = IntentFilter("concept2_connection_settings_update")
        // The receiver accepts this action only from broadcasts sent by this app.
        ContextCompat.registerReceiver(this, connectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Reset on every resume; only the current intent can set it again.
        invokedByUser = false

        Utilities.logInfo(this, "invoking Concept2Activity on resume")

        val intent = getIntent()

        // The stored key is read and cleared at once, so it is handed over at most once, even when
        // the intent branch below is the one that runs.
        val storedCode = preferences.getString(getString(R.string.process_concept2_registration_key), null)
        // clear the process registration key
        var editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(getString(R.string.process_concept2_registration_key), null)
        editor.commit()

        val notificationManager = NotificationManagerCompat.from(this)
        var processed = false
        Utilities.logInfo(this, "Concept2Activity intent is not null: " + (intent != null))
        // An intent extra takes priority over a stored key. In that case the stored key is simply
        // discarded, since it was already cleared above.
        if (intent != null && intent.hasExtra(getString(R.string.concept2_registration_key))) {
            val code: String? = intent.getStringExtra(getString(R.string.concept2_registration_key))
            // Removing the extra keeps a later resume with the same intent from requesting a token
            // again.
            intent.removeExtra(getString(R.string.concept2_registration_key))
            Utilities.logInfo(this, "C2 code received: " + (code != null) + " stored: " + (storedCode != null))
            if (code != null) {
                processed = true
                val statusField: TextView =
                    findViewById<TextView>(R.id.concept2_connection_status)
                statusField.setText(getString(R.string.processing_oauth_authorization))
                OAuthHelper.requestConcept2TokenAsync(this, code)
            }
        } else if (storedCode != null && storedCode.length > 0) {
            // A non-empty stored key is used only when the intent has no extra, and its pending
            // notification is cancelled.
            Utilities.logInfo(this, "C2 code stored")
            processed = true
            val statusField = findViewById<TextView>(R.id.concept2_connection_status)
            statusField.setText(getString(R.string.processing_oauth_authorization))
            notificationManager.cancel(notificationId)
            OAuthHelper.requestConcept2TokenAsync(this, storedCode.toString())
        }

        // register if invoked by user action
        if (intent != null && intent.getBooleanExtra(
                getString(R.string.invoked_by_user),
                false
            )
        ) {
            // Checked after the code handling, so it only changes how later broadcasts are
            // handled.
            invokedByUser = true
        }

        // With no token request started, the status is drawn at once from OAuthHelper and
        // preferences.
        if (!processed) {
            updateConnectionStatus()
        }
    }

    fun onClickIcon(view: View?) {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
        val dialog = builder.create()
        val message: CharSequence
        // From Android N on, the HTML message is shown; older versions get the generic plain-text
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The two-argument Html.fromHtml exists only from API 24, which is why it sits behind
            // the version check.
            message = Html.fromHtml(getString(R.string.concept2_initialization_notification_message),
                Html.FROM_HTML_MODE_LEGACY)
        } else {
            message = getString(R.string.generic_connection_initialization_message, getString(R.string.concept2))
        }
        dialog.setMessage(message)
        dialog.setTitle(getString(R.string.title_activity_concept2))
        dialog.setIcon(R.mipmap.ic_launcher)

        // Confirming dismisses the dialog and then starts authorization through OAuthHelper.
        // Cancel, Back or a touch outside only dismisses it.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_button_text)
        ) { di: DialogInterface, i: Int ->
            di.dismiss()
            OAuthHelper.openWithingsAuth(this)
        }

        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)
        ) { di: DialogInterface, i: Int -> di.dismiss() }

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * The error flag is set before the reset and disconnect, so any redraw shows the error state
     * and hides the disconnect button.
     */
    fun deauthorize(view: View?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean(getString(R.string.concept2_connection_error), true)
        editor.apply()

        OAuthHelper.resetAsync(this)
        SyncSettings.disconnect(this, "concept2")

        finish()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_concept2)
    }

    /**
     * Connected only when OAuthHelper reports enabled and no error is flagged. Then the OK text,
     * the id text and the disconnect button are shown; otherwise the error text is shown, the
     * button is hidden and the id field keeps its old text.
     */
    private fun updateConnectionStatus(): Boolean {
        var result = true

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Holds the Boolean result of isEnabled, not a token string, and is logged as the scope.
        val token = OAuthHelper.isEnabled(this)
        val userId = OAuthHelper.getPlaceholderToken(this)
        val connectionError = preferences.getBoolean(getString(R.string.concept2_connection_error), false)

        Utilities.logInfo(this, "C2 activity update data invoked, scope: " + token + " error: " + connectionError)

        val statusField: TextView =
            findViewById<TextView>(R.id.concept2_connection_status)
        val idField: TextView =
            findViewById<TextView>(R.id.concept2_user_id)
        val deAuthButton = findViewById<Button>(R.id.bt_concept2_deauth)
        if (token && !connectionError) {
            statusField.setText(getString(R.string.ok_button_text))
            idField.text = userId
            deAuthButton.setVisibility(View.VISIBLE)
        } else {
            statusField.setText(getString(R.string.error_status))
            deAuthButton.setVisibility(View.GONE)

            result = false
        }

        return result
    }

    companion object {
        /**
         * Id of the notification cancelled when a stored code is handled.
         */
        private var notificationId: Int = 9985
    }
}
