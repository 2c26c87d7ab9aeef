/*
 * Shows the DiabetesM connection status and requests access when the icon is tapped. The answer
 * returns through onActivityResult, which redraws the status and closes the screen on success,
 * unless the user opened it outside initialization. onResume reads invoked_by_user from the
 * current intent, which onNewIntent keeps up to date, and redraws the status.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.DiabetesMSync
import nl.tornebex.healthsync.util.Utilities

class DiabetesMActivity : AppCompatActivity() {
    private var invokedByUser: Boolean = false

    fun onClickDiabetesMIcon(@Suppress("UNUSED_PARAMETER") v: View) {
        DiabetesMSync.requestAccess(this)
    }

    /**
     * A missing diabetesm_connection_error counts as an error and is written back as true with
     * apply(), so later reads that default to false also see the error.
     */
    private fun updateConnectionStatus(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionErrorKey = getString(R.string.diabetesm_connection_error)
        val connectionError = prefs.getBoolean(connectionErrorKey, true)

        val connectionStatus = this.findViewById<View>(R.id.diabetesm_connection_status) as TextView

        if (!connectionError) {
            connectionStatus.text = getString(R.string.ok_button_text)
            Utilities.log(this, "DiabetesM activity update data invoked: ok" )
            return true
        } else {
            val editor = prefs.edit()
            editor.putBoolean(getString(R.string.diabetesm_connection_error), true).apply()
            connectionStatus.text = getString(R.string.error_status)
            Utilities.log(this, "DiabetesM activity update data invoked, connection error" )
        }
        return false
    }

    /**
     * Only request code 9048 with a result Intent can succeed. updateConnectionStatus runs before
     * the flags are read, so a missing error flag is already stored as true. Example: success
     * during initialization finishes; success on a user-opened screen outside initialization stays
     * open. invokedByUser holds the value from the last onResume, since results arrive before
     * onResume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val success = when (requestCode) {
            // Request code 9048 needs a result Intent; without one the request counts as failed.
            9048 -> if (data != null) DiabetesMSync.handleAccessResult(this, resultCode, data) else false
            else -> false
        }
        updateConnectionStatus()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val startup = prefs.getBoolean(getString(R.string.initialization_running), false)
        val connectionError = prefs.getBoolean(getString(R.string.diabetesm_connection_error), false)
        if (success && (startup || (!invokedByUser && !connectionError))) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diabetesm)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reset first so a previous intent's flag does not carry over.
        invokedByUser = false
        val intentLaunch = intent
        Utilities.log(this, "DiabetesMActivity intent is not null: ${intentLaunch != null}")
        if (intentLaunch != null) {
            val invokedByUserKey = getString(R.string.invoked_by_user)
            if (intentLaunch.getBooleanExtra(invokedByUserKey, false)) {
                invokedByUser = true
            }
        }
        updateConnectionStatus()
    }

    override fun onStop() {
        super.onStop()
    }

}
