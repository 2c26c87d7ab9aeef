/*
 * Shows the Decathlon connection status, finishes an authorization code handed to it and lets the
 * user start or drop the connection. onResume registers a broadcast receiver and looks for a code,
 * first as an intent extra and then as a code saved in the default shared preferences, and passes
 * it to DecathlonAuth. If there is no code, it refreshes the status from the stored error flag.
 * When the "decathlon_connection_settings_update" broadcast arrives, the receiver refreshes the
 * status and may move on to InitializationActivity or MainActivity. The receiver is registered in
 * onResume and unregistered in onPause, so those two calls must stay paired.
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
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.DecathlonAuth
import nl.tornebex.healthsync.util.Utilities

class DecathlonActivity: AppCompatActivity() {

    /**
     * Reset to false on each onResume and set to true only when the current intent carries the
     * invoked_by_user extra; the receiver reads it to decide whether to stay on this screen.
     */
    private var invokedByUser = false

    /**
     * Runs on the main thread while the activity is resumed, and only then, because it is
     * registered in onResume and unregistered in onPause.
     */
    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // someone indicated that the Decathlon connection might have changed
            updateStatus()

            // check if the activity was invoked from initialisation screen
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@DecathlonActivity)
            var initializationRunning = sharedPref.getBoolean(getString(R.string.initialization_running), false)
            val invokedByUser = invokedByUser
            // The screen stays open only when initialization is not running and the user opened
            // it. For example, initialization_running false with invokedByUser true returns here,
            // while initialization_running true always continues to the next screen.
            if ((!initializationRunning) and (invokedByUser)) {
                return
            }

            // else invoke the next activity

            // Check if initialization completed
            val initializationStatus =
                sharedPref.getInt(getString(R.string.initialization), -1)

            // Launch InitializationActivity
            val newActivity = if (initializationStatus != 99) { // initialization not completed
                // Only the stored value 99 leads to MainActivity; a missing key reads as -1 and,
                // like any other value, leads here.
                Intent(this@DecathlonActivity, InitializationActivity::class.java)
            } else {
                Intent(this@DecathlonActivity, MainActivity::class.java)
            }

            // If the target activity is already in the task, the activities above it are cleared
            // instead of a second copy being stacked on top.
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(newActivity)
            // Finishing removes this screen, so Back does not return to it after the hand-off.
            finish()
        }
    }

    /**
     * Only sets the decathlon_connection_error flag, which updateStatus shows as the error status
     * and uses to hide the deauthorize button, and then closes the screen.
     */
    fun deauthorize(@Suppress("UNUSED_PARAMETER") view: View) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putBoolean(getString(R.string.decathlon_connection_error), true)
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // read already sees the flag.
        editor.apply()

        finish()
    }

    /**
     * Explains the connection in a dialog. Only the positive button starts DecathlonAuth
     * authorization; the negative button, Back or a touch outside just closes it.
     */
    fun onClickIcon(@Suppress("UNUSED_PARAMETER") view: View) {
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        val message =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Html.fromHtml with flags needs API 24, and this branch is gated at N. Below N,
                // the formatted string is set without HTML parsing.
                Html.fromHtml(getString(R.string.generic_connection_initialization_message, getString(R.string.decathlon)), 0)
            } else {
                getString(R.string.generic_connection_initialization_message, getString(R.string.decathlon))
            }
        alertDialog.setMessage(message)
        alertDialog.setTitle(getString(R.string.title_activity_decathlon))
        alertDialog.setIcon(R.mipmap.ic_launcher)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,  getString(R.string.ok_button_text)) { dialog, _ ->
            dialog.dismiss()
            DecathlonAuth.startAuthorization(this@DecathlonActivity)
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decathlon)

        // explain why the connection status should be reset
        val explTxt:TextView? = findViewById(R.id.reset_explanation)
        // The safe call leaves the text unset when the layout has no view with this id.
        explTxt?.text = getString(R.string.generic_reset_explanation, getString(R.string.decathlon))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // onResume reads the most recent intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that was not registered throws IllegalArgumentException, so
        // this depends on the registration in onResume.
        unregisterReceiver(connectionReceiver)
    }

    override fun onResume() {
        super.onResume()

        // getIntent() should always return the most recent

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Set when a code is handed off. The status view then keeps the processing text until the
        // receiver's updateStatus call replaces it.
        var processIntent = false
        invokedByUser = false
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("decathlon_connection_settings_update"), ContextCompat.RECEIVER_NOT_EXPORTED)

        Utilities.log(this, "invoking DecathlonActivity on resume")
        val intent = intent
        val savedAuthIntent = sharedPref.getString(getString(R.string.process_decathlon_registration_key), null)
        val editor = sharedPref.edit()
        editor.putString(getString(R.string.process_decathlon_registration_key), null) // remove the saved auth token
        // The saved code is cleared with the synchronous commit before it is used, so a later
        // onResume cannot hand the same code over again.
        editor.commit()

        val notificationManager = NotificationManagerCompat.from(this)

        // check if there is a registration code stored
        Utilities.log(this, "DecathlonActivity intent is not null: " + (intent != null).toString())
        var checkCodeExists = false
        // The key alone sets checkCodeExists, so a stored code is not used in this pass even when
        // the extra's value is null.
        if ((intent != null) && (intent.hasExtra(getString(R.string.decathlon_registration_key)))) {
            val codeToProcess =
                intent.getStringExtra(getString(R.string.decathlon_registration_key))
            Utilities.logVerbose(this, "Decathlon code received: ${codeToProcess != null} stored: ${savedAuthIntent != null}")
            checkCodeExists = true
            if (codeToProcess != null) {
                processIntent = true
                val tv: TextView = findViewById(R.id.decathlon_connection_status)
                tv.text = getString(R.string.processing_oauth_authorization)
                DecathlonAuth.handleAuthorizationCode(this, codeToProcess)
                // Removing the extra keeps a later onResume on the same intent from passing the
                // code again.
                intent.removeExtra(getString(R.string.decathlon_registration_key))
            }
        }
        // A stored code is used only when the intent had no code extra, and an empty string counts
        // as no code.
        if (!checkCodeExists && (savedAuthIntent != null) && (savedAuthIntent.isNotEmpty())) {
            Utilities.log(this, "Dexcom code stored")
            processIntent = true
            val tv: TextView = findViewById(R.id.decathlon_connection_status)
            tv.text = getString(R.string.processing_oauth_authorization)
            // Removes any notification shown under notificationId before the stored code is
            // processed.
            notificationManager.cancel(notificationId)
            DecathlonAuth.handleAuthorizationCode(this, savedAuthIntent)
        }

        // check if invoked by the user or not
        if ((intent != null) && (intent.getBooleanExtra(getString(R.string.invoked_by_user), false))) {
            invokedByUser = true
        }

        // if no new auth intent is being processed, update the values in the view directly
        if (!processIntent) {
            updateStatus()
        }
    }

    // return true if status = OK otherwise return false
    private fun updateStatus(): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val connError =
            sharedPref.getBoolean(getString(R.string.decathlon_connection_error), false)
        Utilities.log(this, "Decathlon activity update data invoked, error: $connError")
        val statusView: TextView = findViewById(R.id.decathlon_connection_status)
        val deauthButton: Button = findViewById(R.id.bt_decathlon_deauth)
        if (!connError) {
            // display settings (the status)
            deauthButton.visibility = View.VISIBLE
            statusView.text = getString(R.string.ok_button_text)
            return true
        } else {
            deauthButton.visibility = View.GONE
            statusView.text = getString(R.string.error_status)
            return false
        }
    }

    companion object {
        /**
         * Lives in the companion object, so all instances of this activity share the value.
         */
        private var notificationId = 9981
    }

}
