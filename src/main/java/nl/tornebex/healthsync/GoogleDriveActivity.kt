/*
 * Shows whether Google Drive is authorized and which Google account is used, and handles the
 * result of the Google authorization flow. onCreate picks the reset explanation once, and onResume
 * rebuilds the status from preferences each time the screen is shown. onActivityResult writes the
 * outcome of request code 1 into the google_account_initialized, google_fit_authorized and
 * google_drive_authorized flags that onResume later reads.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class GoogleDriveActivity : AppCompatActivity() {

    /**
     * commit writes the flag synchronously, but the status label on screen only changes on the
     * next onResume.
     */
    fun deauthorize(view: View?) {
        Utilities.deauthorizeGoogle(this)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean(getString(R.string.google_drive_authorized), false)
        editor.commit()

    }

    fun onClickIcon(view: View?) {
        Utilities.handleGoogleIconClick(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_drive)

        val explanationTextView = findViewById<TextView>(R.id.reset_explanation)
        // When Google Fit also uses the account, the explanation names both services, since
        // resetting one affects the other.
        if (SyncSettings.isAccountInUse(this, "google_fit")) {
            explanationTextView.text = getString(R.string.generic_reset_explanation_combined_accounts, getString(R.string.google_drive), getString(R.string.google_fit))
        } else {
            explanationTextView.text = getString(R.string.generic_reset_explanation, getString(R.string.google_drive))
        }
    }

    override fun onResume() {
        super.onResume()

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // A missing preference reads as false, so a fresh install shows the error status and no
        // account name.
        var authorized = preferences.getBoolean(getString(R.string.google_drive_authorized), false)

        val connectionStatus = findViewById<TextView>(R.id.google_drive_connection_status)

        if (authorized) {
            connectionStatus.text = getString(R.string.ok_button_text)
        } else {
            connectionStatus.text = getString(R.string.error_status)
        }
        if (authorized) {
            val driveAccount = findViewById<TextView>(R.id.google_drive_account)
            // A null account name is shown as the empty string resource, not left over from an
            // earlier display.
            val gAccount = Utilities.getGoogleAccountName(this)
            if (gAccount != null) {
                driveAccount.text = gAccount
            } else {
                driveAccount.setText(R.string.empty_string)
            }

        }

    }

    override fun onPause() {
        super.onPause()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()

        // Only request code 1 is handled; every other code passes straight to super.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                Utilities.writeLog(applicationContext, "on activity result: google account is authorized")
                // set an indicator that a google account has been initialized
                editor.putBoolean(applicationContext.getString(R.string.google_account_initialized), true)

                // set an indicator that Google Fit is authorized
                editor.putBoolean(getString(R.string.google_fit_authorized), true)
                // The Drive flag is set only when Drive access is present; without it the flag
                // keeps its earlier value.
                if (Utilities.hasGoogleDriveAccess(applicationContext, false)) {
                    editor.putBoolean(getString(R.string.google_drive_authorized), true)
                }
                editor.commit()

                // On failure the screen stays open, and onResume, which runs after the result is
                // delivered, shows the error status from the flags committed here.
                finish()
            } else {
                Utilities.writeLog(applicationContext, "on activity result: google fit sync is not authorized")

                // set an indicator that a google account has not been initialized
                editor.putBoolean(getString(R.string.google_account_initialized), false)

                // set an indicator that Google Fit and Google Drive are not authorized
                editor.putBoolean(getString(R.string.google_fit_authorized), false)
                // Unlike success, a failure clears the Drive flag unconditionally.
                editor.putBoolean(getString(R.string.google_drive_authorized), false)
                editor.commit()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


}
