/*
 * Shows whether Google Fit is authorized, for which account, and handles the result of the Google
 * authorization flow. onCreate registers a back handler and picks the reset explanation, and
 * onResume sets the status, account name and deauthorize button visibility from
 * google_fit_authorized on every return to the screen. onActivityResult for request code 1 records
 * the outcome in preferences and finishes on success.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class GoogleFitActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate through registerBackCallback, before any back press can reach it.
     */
    private lateinit var callback: androidx.activity.OnBackPressedCallback

    private fun registerBackCallback() {
        // a back press closes this screen
        callback = onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        callback.isEnabled = true
    }

    fun deauthorize(view: View?) {
        // Writes no preference here, so the status shown stays as it was until the flags change
        // and onResume runs again.
        Utilities.deauthorizeGoogle(this)
    }

    fun onClickIcon(view: View?) {
        Utilities.handleGoogleIconClick(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_fit)

        registerBackCallback()

        val explanationTextView = findViewById<TextView>(R.id.reset_explanation)
        // When Google Drive also uses the account, the explanation names both services.
        if (SyncSettings.isAccountInUse(this, "google_drive")) {
            explanationTextView.text = getString(R.string.generic_reset_explanation_combined_accounts, getString(R.string.google_fit), getString(R.string.google_drive))
        } else {
            explanationTextView.text = getString(R.string.generic_reset_explanation, getString(R.string.google_fit))
        }
    }

    override fun onResume() {
        super.onResume()

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        var googleFitAuthorized = preferences.getBoolean(getString(R.string.google_fit_authorized), false)

        val deauthorizeButton = findViewById<Button>(R.id.bt_googlefit_deauth)
        val connectionStatus = findViewById<TextView>(R.id.google_fit_connection_status)

        if (googleFitAuthorized) {
            connectionStatus.text = getString(R.string.ok_button_text)
            // The deauthorize button appears only while Fit is authorized; for an unset preference
            // it is hidden.
            deauthorizeButton.visibility = android.widget.Button.VISIBLE

        } else {
            connectionStatus.text = getString(R.string.error_status)
            deauthorizeButton.visibility = android.widget.Button.GONE
        }
        if (googleFitAuthorized) {
            val fitAccount = findViewById<TextView>(R.id.google_fit_account)
            val gAccount = Utilities.getGoogleAccountName(this)
            // A null account name falls back to the empty string resource.
            if (gAccount != null) {
                fitAccount.text = gAccount
            } else {
                fitAccount.setText(R.string.empty_string)
            }

        }

    }

    override fun onPause() {
        super.onPause()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()

        // Only request code 1 is handled; every other code goes straight to super.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                Utilities.writeLog(applicationContext, "on activity result: google fit sync is authorized")
                // set an indicator that a google account has been initialized
                editor.putBoolean(applicationContext.getString(R.string.google_account_initialized), true)

                // set an indicator that Google Fit is authorized
                editor.putBoolean(getString(R.string.google_fit_authorized), true)
                // The Drive flag is only ever set to true here; without Drive access its earlier
                // value stays.
                if (Utilities.hasGoogleDriveAccess(applicationContext, false)) {
                    editor.putBoolean(getString(R.string.google_drive_authorized), true)
                }
                editor.commit()

                finish()
            } else {
                Utilities.writeLog(applicationContext, "on activity result: google fit sync is not authorized")

                // set an indicator that a google account has not been initialized
                editor.putBoolean(getString(R.string.google_account_initialized), false)

                // set an indicator that Google Fit is not authorized
                editor.putBoolean(getString(R.string.google_fit_authorized), false)
                // A failure clears only the Fit flag and leaves google_drive_authorized as it was.
                editor.commit()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


}
