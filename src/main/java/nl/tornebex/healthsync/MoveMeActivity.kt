/*
 * Handles the MoveMe authorization result and shows the MoveMe connection state. On each resume it
 * registers a broadcast receiver, which onPause unregisters again, and then inspects the current
 * intent. A URI with the direct-link authority carries token, refresh_token, expires_in and uid
 * query parameters; these are stored, and a background user-status fetch and registration follow.
 * Any other intent only checks whether tokens are already stored. Outcomes are recorded as flags
 * in the default shared preferences, which updateConnectionView and navigateToNextScreen read
 * back, so those flags must be written before either is called.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.util.Log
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
import nl.tornebex.healthsync.util.PartnerServiceClient
import nl.tornebex.healthsync.util.RequestResult
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.Utilities.Companion.log

class MoveMeActivity : AppCompatActivity() {

    companion object {

        var NOTIFICATION_ID = 9982
    }

    /**
     * Fills the reset explanation with the generic text formatted with the MoveMe name; the ?.let
     * skips this when the layout has no such view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moveme)

        val explanationTextView: TextView? = findViewById(R.id.reset_explanation)
        explanationTextView?.let {
            it.text = getString(R.string.generic_reset_explanation, getString(R.string.moveme))
        }
    }

    /**
     * Replaces the activity's intent so that the onResume following a relaunch reads the new link
     * data instead of the intent that first created the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Paired with the registration in onResume, so the receiver is registered only while the
     * activity is between onResume and onPause.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(updateReceiver)
    }

    override fun onResume() {
        super.onResume()
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Reset on every resume and set again only at the end of onResume, after the intent has
        // been processed.
        invokedByUser = false
        // Not exported, so broadcasts from other apps do not reach updateReceiver.
        ContextCompat.registerReceiver(
            this,
            updateReceiver,
            IntentFilter("moveme_connection_settings_update"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        log(this, "invoking MoveMeActivity on resume")
        val movemeIntent = intent
        // True only when the invoked_by_user extra is present and explicitly false; a missing
        // extra gives false because hasExtra fails first.
        val processMoveMeRegistrationQuery = movemeIntent.run {
            hasExtra(getString(R.string.invoked_by_user))
                    && !getBooleanExtra(getString(R.string.invoked_by_user), true)
        }
        val notificationManager = NotificationManagerCompat.from(this)

        var moveMeIntentAvailable = false
        var authorizationDataMissing = false
        movemeIntent.let {
            moveMeIntentAvailable = true
            log(this, "MoveMeActivity intent is not null: $moveMeIntentAvailable")
            val preferences = Utilities.preferences(this)
            val editor = sharedPrefs.edit()
            // the query holds the tokens, so it is left out of the log
            log(this, "move me intent data: " + movemeIntent.data?.buildUpon()?.clearQuery()?.build())

            // Direct link: the tokens arrive in the URI query itself and are stored before any
            // check, so a link with missing parameters writes null for them. Flags go to the
            // default shared preferences, while the tokens go through the editor from
            // Utilities.preferences.
            if (movemeIntent.data?.authority == "callback.example") {
                editor.putBoolean(getString(R.string.direct_moveme_app_link_received), true)
                editor.commit()

                val token = movemeIntent.data?.getQueryParameter("token")
                val refreshToken = movemeIntent.data?.getQueryParameter("refresh_token")
                val expiresIn = movemeIntent.data?.getQueryParameter("expires_in")
                // An absent expires_in counts as 0 seconds, so the refresh time becomes the
                // current time.
                val expiresInInt = expiresIn?.toInt() ?: 0
                val uid = movemeIntent.data?.getQueryParameter("uid")
                val preferenceEditor = preferences.edit()
                preferenceEditor.putString(getString(R.string.moveme_token), token)
                preferenceEditor.putString(
                    getString(R.string.moveme_refresh_token),
                    refreshToken
                )
                // Stores an absolute expiry in milliseconds: expires_in=3600 at time T gives T +
                // 3,600,000. Multiplying by 1000L keeps the product in Long.
                preferenceEditor.putLong(
                    getString(R.string.moveme_refresh_time),
                    System.currentTimeMillis() + (expiresInInt * 1000L)
                )
                preferenceEditor.putString(getString(R.string.moveme_uid), uid)
                preferenceEditor.commit()
                notificationManager.cancel(NOTIFICATION_ID)
                // Only the token and the refresh token decide success; a missing uid or expires_in
                // does not mark an error.
                if (token == null || refreshToken == null) {
                    log(this, "MoveMe authorization with direct link finished with missing data")
                    editor.putBoolean(getString(R.string.moveme_connection_error), true)
                    editor.commit()
                    // Makes onResume skip updateConnectionView at its end, leaving the status view
                    // as it was.
                    authorizationDataMissing = true
                } else {
                    log(this, "MoveMe authorization with direct link finished succesfully")
                    // do the registration
                    lifecycleScope.launch(Dispatchers.IO) {
                        // fetch moveme user status
                        val user: RequestResult = PartnerServiceClient.fetchUserStatus(applicationContext)
                        log(applicationContext, "received moveme status $user")
                        // A status of ERROR skips registration; any other result is passed to
                        // register, and the registration time is stored only when that returns
                        // true. The coroutine belongs to lifecycleScope, so it stops if the
                        // activity is destroyed first.
                        if (user != RequestResult.ERROR) {
                            val registered = PartnerServiceClient.register(applicationContext, user)
                            if (registered) {
                                preferenceEditor.putLong(
                                    getString(R.string.moveme_last_registration_time),
                                    System.currentTimeMillis()
                                )
                                // Commits through the editor created on the main thread, from the
                                // IO coroutine, after onResume has already moved on.
                                preferenceEditor.commit()
                            }
                        }
                    }

                    // Runs right after the coroutine is launched, without waiting for the fetch or
                    // the registration.
                    editor.putBoolean(getString(R.string.moveme_connection_error), false)
                    editor.commit()
                    // invokedByUser is still false here, because it was reset at the start of
                    // onResume and is set only afterward, so navigateToNextScreen always starts
                    // the next screen and finishes from this branch.
                    navigateToNextScreen()
                }
                notificationManager.cancel(NOTIFICATION_ID)
                // Clears the pending registration key, since putString with null removes the
                // entry.
                editor.putString(getString(R.string.process_moveme_registration_key), null)
                editor.commit()
                // Dropping the URI means a later onResume with the same intent takes the else
                // branch and checks the stored tokens instead of parsing the link again.
                movemeIntent.data = null
            } else {
                // Not a direct link: with invoked_by_user explicitly false, the stored tokens
                // decide whether authorization finished, and success closes the activity.
                if (processMoveMeRegistrationQuery) {
                    if (preferences.getString(getString(R.string.moveme_token), null) == null ||
                        preferences.getString(
                            getString(R.string.moveme_refresh_token),
                            null
                        ) == null
                    ) {
                        log(this, "MoveMe authorization finished with missing data")
                        editor.putBoolean(getString(R.string.moveme_connection_error), true)
                        editor.commit()
                        authorizationDataMissing = true
                    } else {
                        log(this, "MoveMe authorization finished succesfully")
                        editor.putBoolean(getString(R.string.moveme_connection_error), false)
                        editor.commit()
                        // Closes without navigating; updateConnectionView still runs below,
                        // because authorizationDataMissing stays false.
                        finish()
                    }
                } else {
                    // Any other visit only brings the error flag in line with the stored tokens;
                    // nothing navigates or closes here.
                    if (preferences.getString(getString(R.string.moveme_token), null) == null ||
                        preferences.getString(
                            getString(R.string.moveme_refresh_token),
                            null
                        ) == null
                    ) {
                        log(this, "MoveMe authorization error")
                        editor.putBoolean(getString(R.string.moveme_connection_error), true)
                        editor.commit()
                    } else {
                        log(this, "MoveMe authorization done already")
                        notificationManager.cancel(NOTIFICATION_ID)
                        editor.putBoolean(getString(R.string.moveme_connection_error), false)
                        editor.commit()
                    }
                }
            }
        }

        // Defaults to false here, unlike the check above, so a missing extra means the screen was
        // not opened by the user.
        if (movemeIntent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }

        // the connection view is not updated when authorization data is missing
        if (!authorizationDataMissing) {
            updateConnectionView()
        }
    }

    private var invokedByUser = false
    /**
     * Navigates when initialization is running or invokedByUser is false, so a user visit outside
     * initialization stays on this screen. An initialization value other than 99, including the
     * default -1 when the key is absent, leads to InitializationActivity; otherwise the target is
     * MainActivity.
     */
    private fun navigateToNextScreen() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPrefs.getBoolean(getString(R.string.initialization_running), false) || !invokedByUser) {
            var intent: Intent? = null
            if (sharedPrefs.getInt(getString(R.string.initialization), -1) != 99) {
                intent = Intent(this, InitializationActivity::class.java)
            } else {
                intent = Intent(this, MainActivity::class.java)
            }
            // CLEAR_TOP removes the activities above an existing instance of the target in the
            // task, and finish then closes this screen as well.
            intent!!.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }


    /**
     * Shows OK and the deauthorize button when the stored error flag is false or absent; otherwise
     * it shows the error text and hides the button. It returns whether the connection is OK.
     */
    private fun updateConnectionView(): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val moveMeConnectionError =
            sharedPrefs.getBoolean(getString(R.string.moveme_connection_error), false)
        log(this, "Moveme activity update data invoked, error: $moveMeConnectionError")
        val connectionStatusText = this@MoveMeActivity.findViewById<TextView>(R.id.moveme_connection_status)
        val deauthorizeButton = this@MoveMeActivity.findViewById<Button>(R.id.bt_moveme_deauth)
        if (!moveMeConnectionError) {
            deauthorizeButton.visibility = Button.VISIBLE
            connectionStatusText.text = getString(R.string.ok_button_text)
            return true
        }
        deauthorizeButton.visibility = Button.GONE
        connectionStatusText.text = getString(R.string.error_status)
        return false
    }

    /**
     * On the connection settings broadcast, refreshes the view from the stored flags first and
     * then decides on navigation.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.w("HealthSync", "received MoveMeAct broadcast")
            updateConnectionView()
            navigateToNextScreen()
        }
    }

    /**
     * Marks the connection as errored and clears the direct-link flag with apply, which writes
     * asynchronously. It then removes the move-me sync source and closes the screen.
     */
    fun deauthorize(view: View) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPrefs.edit()
        editor.putBoolean(getString(R.string.direct_moveme_app_link_received), false)
        editor.putBoolean(getString(R.string.moveme_connection_error), true)
        editor.apply()
        SyncSettings.removeSource(this, "move-me")
        // finish
        finish()
    }

    /**
     * Asks for confirmation before reconnecting: only the positive button calls
     * PartnerServiceClient.startJalleLor, while cancel, back or a touch outside just dismiss the
     * dialog.
     */
    fun onClickIcon(v: View) {
        val reauthorizeMoveMeDialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
        val reauthorizeMoveMeDialog: AlertDialog = reauthorizeMoveMeDialogBuilder.create()
        // HTML formatted message on Android N and newer, plain text before
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Html.fromHtml with a flags argument requires API level 24, so older versions get the
            // raw string without HTML rendering.
            reauthorizeMoveMeDialog.setMessage(
                Html.fromHtml(
                    getString(
                        R.string.generic_connection_initialization_message,
                        getString(R.string.moveme)
                    ),
                    Html.FROM_HTML_MODE_LEGACY
                )
            )
        } else {
            reauthorizeMoveMeDialog.setMessage(
                getString(
                    R.string.generic_connection_initialization_message,
                    getString(R.string.moveme)
                )
            )
        }
        reauthorizeMoveMeDialog.setTitle(getString(R.string.title_activity_moveme))
        reauthorizeMoveMeDialog.setIcon(R.mipmap.ic_launcher)
        reauthorizeMoveMeDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.ok_button_text)
        ) { dialog, _ ->
            dialog.dismiss()

            // (re)connect
            PartnerServiceClient.startJalleLor(this)
        }
        reauthorizeMoveMeDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.cancel_button_text)
        ) { dialog, _ ->
            dialog.dismiss()
        }
        reauthorizeMoveMeDialog.setCancelable(true)
        reauthorizeMoveMeDialog.setCanceledOnTouchOutside(true)
        reauthorizeMoveMeDialog.show()
    }

}
