/*
 * Shows and manages the authorization state for Huawei drive. onActivityResult handles sign-in
 * results: on success it passes the account to GoogleFitReader.saveAccount, sets
 * huawei_drive_authorized to true and closes the screen, and on failure it stores false. onResume
 * shows that stored flag as a status text. deauthorize revokes access through HuaweiHealthHelper.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.result.AuthAccount

import nl.tornebex.healthsync.util.GoogleFitReader
import nl.tornebex.healthsync.util.HuaweiHealthHelper
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class HuaweiDriveActivity : AppCompatActivity() {

    /**
     * Revokes authorization through HuaweiHealthHelper and closes the screen straight away.
     */
    fun deauthorize(view: View) {
        HuaweiHealthHelper.revokeHuaweiAuthorization( this)
        finish()
    }
    /**
     * Handles only request code 3004 and turns the returned intent into a task whose success
     * decides the stored flag. Every result, handled or not, is still passed to
     * super.onActivityResult.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        if (requestCode == 3004) {
            val authHuaweiIdTask = AccountAuthManager.parseAuthResultFromIntent(data)
            if (authHuaweiIdTask.isSuccessful) {
                val mHuaweiAccount = authHuaweiIdTask.result as AuthAccount
                GoogleFitReader.saveAccount(mHuaweiAccount)
                Utilities.logInfo(
                        applicationContext,
                        "on activity result: huawei drive is authorized: " + mHuaweiAccount.getDisplayName()
                )
                editor.putBoolean(applicationContext.getString(R.string.huawei_drive_authorized), true)
                editor.commit()
                finish()
            } else {
                Utilities.logWarning(applicationContext, "huawei drive is not authorized")
                // The screen stays open after a failure, and the following onResume shows the
                // error status.
                editor.putBoolean(getString(R.string.huawei_drive_authorized), false)
                editor.commit()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Starts sign-in through GoogleFitReader.signIn with this activity.
     */
    fun onClickIcon(view: View) {
        GoogleFitReader.signIn(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huawei_drive)

        val explanationTxtView = findViewById<TextView>(R.id.reset_explanation)
        if (SyncSettings.Companion.isSyncEnabled(this, "huawei_drive")) {
            // Both branches set the same explanation text, formatted with the huawei_drive name.
            explanationTxtView.setText(getString(R.string.generic_reset_explanation, getString(R.string.huawei_drive)))
        } else {
            explanationTxtView.setText(getString(R.string.generic_reset_explanation, getString(R.string.huawei_drive)))
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The status is read again on each resume, so it reflects whatever onActivityResult last
     * committed.
     */
    override fun onResume() {
        super.onResume()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val isAuthorized = prefs.getBoolean(getString(R.string.huawei_drive_authorized), false)
        val idTextView = findViewById<TextView>(R.id.huawei_drive_connection_status)
        // display the status of the Huawei connection
        if (isAuthorized) {
            idTextView.setText(getString(R.string.ok_button_text))
        } else {
            idTextView.setText(getString(R.string.error_status))
        }
    }


}
