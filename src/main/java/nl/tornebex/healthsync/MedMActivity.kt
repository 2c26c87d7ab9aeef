/*
 * Screen for the MedM connection: it starts authorization from a dialog, passes authorization
 * codes to MedmSync for token exchange and shows whether the connection is healthy. Each onResume
 * registers a broadcast receiver that onPause removes again. It then takes a code from an app
 * link, from an intent extra or from preferences, in that order. When a connection settings update
 * is broadcast, the receiver refreshes the status and, unless the user opened this screen directly
 * outside initialization, moves on to the initialization or main screen. Preferences hold the
 * stored code, the error flag and whether an app link arrived.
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
import nl.tornebex.healthsync.util.MedmSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

// Shows the MedM connection status and handles the MedM authorization flow.

class MedMActivity : AppCompatActivity() {
    /**
     * Set from the intent at the end of each onResume; while it is false, a connection broadcast
     * navigates away from this screen.
     */
    private var invokedByUser = false
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()
            val preferences = PreferenceManager.getDefaultSharedPreferences(this@MedMActivity)
            // Navigates away while initialization is running or when the screen was not opened by
            // the user; a screen the user opened stays and shows the refreshed status.
            if (preferences.getBoolean(getString(R.string.initialization_running), false) ||
                !invokedByUser
            ) {
                // Any initialization value other than 99, including the missing-value default of
                // -1, leads back to the initialization screen.
                val new_intent = if (preferences.getInt(getString(R.string.initialization), -1) != 99)
                    Intent (
                        this@MedMActivity,
                        InitializationActivity::class.java
                    )
                else Intent (
                    this@MedMActivity,
                    MainActivity::class.java
                )
                // CLEAR_TOP brings an existing instance of the target forward and closes the
                // screens above it, and finish removes this one.
                new_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(new_intent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medm)
        findViewById<TextView?>(R.id.reset_explanation)?.text = getString(R.string.generic_reset_explanation, getString(R.string.medM))

    }

    /**
     * setIntent makes the following onResume read this new intent instead of the one that created
     * the screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
            super.onResume()
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            invokedByUser = false

            // Registered on every resume and unregistered in onPause, so the two calls must stay
            // paired; RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
            ContextCompat.registerReceiver(
                this,
                connectionReceiver,
                IntentFilter("nl.tornebex.healthsync.MEDMCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED
            )

            Utilities.logDebug(this,"invoking MedMActivity on resume")
            val intent = intent

            // The stored code is read and then cleared with commit, so it is used only once even
            // if the token exchange fails.
            val authcode = preferences.getString(getString(R.string.process_medm_registration_key), null)
            val editor = preferences.edit()
            editor.putString(getString(R.string.process_medm_registration_key), null)
            editor.commit()
            val notificationManager = NotificationManagerCompat.from(this)
            var connectionActivatedOrRunning = false
            Utilities.logDebug(this,"MedMActivity intent is not null: ${intent != null}")
            Utilities.logDebug(this,"MedMActivity intent: ${intent.data?.authority}")
            // App link branch: the code comes from the code query parameter, and the intent data
            // is cleared afterwards so a later resume with the same intent does not process it
            // again.
            if (intent.data?.authority == "auth.app.example") {
                editor.putBoolean(getString(R.string.direct_medm_app_link_received), true)
                editor.commit()
                notificationManager.cancel(notificationId)
                val uri = intent.data
                val authcodeMedM = uri?.getQueryParameter("code")
                Utilities.logDebug(this,"Medm intent code received: ${authcodeMedM != null}")
                if (authcodeMedM != null) {
                    // Marks that an exchange is underway, so the final status refresh does not
                    // overwrite the processing message.
                    connectionActivatedOrRunning = true
                    findViewById<TextView>(R.id.medm_connection_status).text = getString(R.string.processing_oauth_authorization)
                    MedmSync.startTokenExchange(this, authcodeMedM)
                }
                notificationManager.cancel(notificationId)
                // make sure intent data is removed
                intent.data = null
            }
           else if (intent.hasExtra(getString(R.string.medm_registration_key))) {
                editor.putBoolean(
                    getString(R.string.direct_medm_app_link_received),
                    false
                )
                editor.commit()
                val authcodeMedM = intent.getStringExtra(getString(R.string.medm_registration_key))
                intent.removeExtra(getString(R.string.medm_registration_key))
                Utilities.logDebug(this,"MedM code received: ${authcodeMedM != null} stored: ${authcode != null}")
                if (authcodeMedM != null) {
                    connectionActivatedOrRunning = true
                    findViewById<TextView>(R.id.medm_connection_status).text = getString(R.string.processing_oauth_authorization)
                    MedmSync.startTokenExchange(this, authcodeMedM)
                }
            }
           else if (!authcode.isNullOrEmpty()) {
                // a stored authorization code is present, start the oauth process
                Utilities.logInfo(this,"MedM code stored")
                // Stored-code branch, which runs only when neither the app link nor the extra
                // supplied a code; it clears the error flag before the exchange starts.
                editor.putBoolean(
                    getString(R.string.direct_medm_app_link_received),
                    false
                )
                editor.putBoolean(
                    getString(R.string.medm_connection_error),
                    false
                )
                editor.commit()
                connectionActivatedOrRunning = true
                findViewById<TextView>(R.id.medm_connection_status).text =  getString(R.string.processing_oauth_authorization)
                // clear the notification before processing the code
                notificationManager.cancel(notificationId)
                MedmSync.startTokenExchange(this,authcode)
            }

            // get info if activity is started by user and update the status if no connection is being processed
            invokedByUser =  intent.getBooleanExtra(getString(R.string.invoked_by_user), false)
            // With no exchange pending, the status is shown right away; otherwise a later
            // connection settings broadcast refreshes it.
            if (!connectionActivatedOrRunning) updateConnectionStatus()
        }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        unregisterReceiver(connectionReceiver)
    }


    /**
     * Marks the connection as errored and clears the app link flag before it disconnects the med_m
     * service and closes the screen; apply writes the change asynchronously.
     */
    fun deauthorize(@Suppress("UNUSED_PARAMETER") view: View) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean (getString(R.string.direct_medm_app_link_received), false)
        editor.putBoolean (getString(R.string.medm_connection_error), true)
        editor.apply()
        SyncSettings.disconnectService(this, "med_m")
        finish()
    }


    /**
     * Shows the user id and the deauthorize button and returns true when the error flag is unset;
     * otherwise hides the button, shows the error text and returns false.
     */
    private fun updateConnectionStatus(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val medmUserId = MedmSync.getUserId(this)
        val error = preferences.getBoolean(getString(R.string.medm_connection_error), false)
        Utilities.logDebug(this,"MedM activity update data invoked, scope: ${true} error: $error")
        val connectionStatusImage = findViewById<TextView>(R.id.medm_connection_status)
        val userId = findViewById<TextView>(R.id.medm_user_id)
        val deAuthorizeButton = findViewById<Button>(R.id.bt_medm_deauth)
        if (!error) {
            deAuthorizeButton.visibility = View.VISIBLE
            connectionStatusImage.text =  getString(R.string.ok_button_text)
            userId.text = medmUserId
            return true
        } else {
            deAuthorizeButton.visibility = View.GONE
            connectionStatusImage.text = getString(R.string.error_status)
            return false
        }
    }


    @Suppress("UNUSED_PARAMETER")
    fun onClickIcon(v: View) {
            // Explains the connection before starting it: only the positive button calls
            // MedmSync.startAuthorization, while cancel or a touch outside just closes the dialog.
            val alertDialog: AlertDialog = AlertDialog.Builder(
                this,
                R.style.AlertDialogMaterialStyle
            ).create()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // MODE_PRIVATE is 0, the same value as Html.FROM_HTML_MODE_LEGACY. Before N, the
                // message is shown as plain text.
                alertDialog.setMessage(Html.fromHtml(getString(R.string.generic_connection_initialization_message, getString(R.string.medM)), MODE_PRIVATE))
            } else {
                alertDialog.setMessage(getString(R.string.generic_connection_initialization_message, getString(R.string.medM)))
            }
            alertDialog.setTitle(getString(R.string.title_activity_medm))
            alertDialog.setIcon(R.mipmap.ic_launcher)

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                MedmSync.startAuthorization(this)
            }
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }

            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.show()
        }

    companion object {
        /**
         * Id of the notification that is cancelled whenever a code is processed.
         */
        var notificationId = 9983
    }
}
