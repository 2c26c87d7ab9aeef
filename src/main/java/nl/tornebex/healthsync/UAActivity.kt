/*
 * Shows the UA connection screen and completes its OAuth redirect. onClickIcon shows a
 * confirmation dialog whose OK button opens the authorization page through SportSyncer. When the
 * screen resumes with a data URI in the app's own scheme, onResume checks the code and error
 * parameters, sets ua_connection_error and starts SportSyncer.requestTokenAsync. A not-exported
 * receiver is registered in onResume and unregistered in onPause; it refreshes the status and
 * navigates away unless the user opened the screen. When no token request starts, the status is
 * drawn from stored preferences.
 */
package nl.tornebex.healthsync

import android.annotation.SuppressLint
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
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.SportSyncer
import nl.tornebex.healthsync.util.Utilities

class UAActivity : AppCompatActivity() {
    
    companion object

    /**
     * Reset at the start of each onResume and set from the invoked_by_user extra at its end.
     */
    private var invokedByUser = false
    
    private val connectionReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@UAActivity)
            val initRunning = sharedPref.getBoolean(getString(R.string.initialization_running), false)
            // The error flag plays no part here, unlike on the TrainItAll screen. Any broadcast
            // leaves the screen unless the user opened it, and always while initialization runs.
            if (initRunning || !invokedByUser) {
                var startIntent: Intent
                // Any stored value other than 99, including the default -1, routes to
                // InitializationActivity.
                val initNumber = sharedPref.getInt(getString(R.string.initialization), -1)
                // if initialization is completed => go to main screen otherwise to initialization activity
                if (initNumber != 99) {
                    startIntent = Intent(this@UAActivity, InitializationActivity::class.java)
                } else {
                    startIntent = Intent(this@UAActivity, MainActivity::class.java)
                }
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(startIntent)
                finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateConnectionStatus(): Boolean {
        var result = true
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val uaName = sharedPref.getString(getString(R.string.ua_user_id), "")
        val nameView = findViewById<TextView>(R.id.ua_user_id)
        val connectionError = sharedPref.getBoolean(getString(R.string.ua_connection_error), true)
        Utilities.log(this, "ua activity update data invoked, error: " + connectionError)
        val statusView = findViewById<TextView>(R.id.ua_connection_status)
        lateinit var statusText:String
        val btDeauth = findViewById<Button>(R.id.bt_ua_deauth)
        if (!connectionError) {
            nameView.text = uaName
            statusText = getString(R.string.ok_button_text)
            statusView.text = statusText
            btDeauth.visibility = View.VISIBLE
        }
        else {
            statusText = getString(R.string.error_status)
            statusView.text = statusText
            btDeauth.visibility = View.GONE
            result = false
        }

        return result
    }

    /**
     * The flag is committed synchronously before the background deauthorization and the settings
     * clearing, so it is stored before the screen finishes.
     */
    fun deauthorize(v:View) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        editor.putBoolean(getString(R.string.ua_connection_error), true)
        editor.commit()
        SportSyncer.deauthorizeInBackground(this)
        SyncSettings.clearSettings(this,"underarmour")
        finish()
    }

    fun onClickIcon(v:View) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
        val message: CharSequence
        // The message is rendered as HTML only on N and later. Older versions get the plain
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.FROM_HTML_MODE_LEGACY exists only from API 24 (N), which is why the version
            // check is needed.
            message =  Html.fromHtml(getString(R.string.generic_connection_initialization_message, getString(R.string.underarmour)), Html.FROM_HTML_MODE_LEGACY)
        }
        else {
            message = getString(R.string.generic_connection_initialization_message, getString(R.string.underarmour))
        }
        dialog.setMessage(message)
        // The use_ua_app preference holds a string resource id, with map_my_fitness as default,
        // and getString turns it into the app name for the title.
        dialog.setTitle(getString(R.string.generic_authorization_title, getString(sharedPref.getInt(getString(R.string.use_ua_app), R.string.map_my_fitness))))
        dialog.setIcon(R.mipmap.ic_launcher)

        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.ok_button_text)
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()
            // The authorization page opens only on confirm; cancel, back or a touch outside just
            // dismisses the dialog.
            SportSyncer.openAuthorizationPage(this)
        }
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel_button_text)
        ) { dialogInterface, _ -> dialogInterface.dismiss() }

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ua)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Uses the same resource-id preference as the dialog title.
        val app = sharedPref.getInt(getString(R.string.use_ua_app), R.string.map_my_fitness)
        title = getString(R.string.generic_authorization_title, getString(app))
        // Looked up as nullable and guarded, so a layout without reset_explanation does not crash.
        val resetExplanation = findViewById<TextView?>(R.id.reset_explanation)
        if (resetExplanation != null)
            resetExplanation.text =
                getString(R.string.generic_reset_explanation, getString(R.string.underarmour))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(connectionReceiver)
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onResume() {
        super.onResume()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        var success = false
        invokedByUser = false
        // Being not exported, only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.UACONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        Utilities.log(this,"invoking UAActivity on resume")
        val intent: Intent? = intent

        // Only an intent that carries data is treated as an OAuth redirect; onNewIntent stores it
        // with setIntent, so this sees the latest one.
        if (intent != null && intent.data != null) {
            val returnUri: Uri = intent.data!!
            val scheme = returnUri.scheme // get scheme of the called activity
            // only handle our own scheme
            if ("nl.tornebex.healthsync" == scheme) {
                Utilities.log(this,"ua response: " + returnUri.buildUpon().clearQuery().build())
                val code = returnUri.getQueryParameter("code")
                // Clearing the data stops a later resume from sending the same code again.
                intent.data = null
                // check whether Under Armour returned an error
                val statusView = findViewById<TextView>(R.id.ua_connection_status)
                // Only a redirect with a code and no error parameter counts as success.
                if (returnUri.getQueryParameter("error") == null && code != null) {
                    editor.putBoolean(getString(R.string.ua_connection_error), false)
                    editor.apply()
                    statusView.text =
                        getString(R.string.processing_oauth_authorization)
                    SportSyncer.requestTokenAsync(this, code)
                    // Keeps the processing text in place instead of redrawing from stored status
                    // at the end of onResume.
                    success = true
                }
                else {
                    statusView.text = getString(R.string.error_status)
                    editor.putBoolean(getString(R.string.ua_connection_error), true)
                    editor.apply()
                }


            }
        }

        // The safe call compared with true treats a null intent as not opened by the user.
        if (intent?.getBooleanExtra(getString(R.string.invoked_by_user), false) == true) {
            invokedByUser = true
        }

        if (!success) {
            updateConnectionStatus()
        }
    }
}
