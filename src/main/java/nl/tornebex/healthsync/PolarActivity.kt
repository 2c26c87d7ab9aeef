/*
 * Lets the user connect Polar through an authorization link or disconnect it, and shows the
 * connection state. onResume registers a receiver for the app's Polar connection-settings-update
 * broadcast and, when the activity is reopened through a link with the app's own scheme, stores
 * the returned code and starts an asynchronous token request. The receiver refreshes the status
 * and may move on to initialization or the main screen. onPause unregisters the receiver, so
 * registration and unregistration pair per resume and pause. The polar_connection_error flag in
 * default preferences decides what the status view shows.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.PolarSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class PolarActivity : AppCompatActivity() {
  /**
   * Reset to false on every resume and set again only from the invoked_by_user extra, so a value
   * from an earlier launch does not carry over.
   */
  private var invokedByUser = false
  private val connectionReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(
        context: Context,
        intent: Intent,
      ) {
        updateConnectionStatus()
        // the polar connection settings were updated; open the next activity
        // check if currently initialize is busy
        val prefs = PreferenceManager.getDefaultSharedPreferences(this@PolarActivity)
        // Navigation happens only while initialization is running or when the screen was not
        // opened by the user; a screen the user opened stays visible to show the result.
        if (prefs.getBoolean(getString(R.string.initialization_running), false) ||
          !invokedByUser
        ) {
          val activity: Intent
          // The initialization value 99 is treated as completed; a missing value reads as -1 and
          // so routes to InitializationActivity.
          if (prefs.getInt(getString(R.string.initialization), -1) != 99) {
            // initialize not yet completed, open initialize
            activity = Intent(this@PolarActivity, InitializationActivity::class.java)
          } else {
            // initialize completed
            activity = Intent(this@PolarActivity, MainActivity::class.java)
          }
          // With CLEAR_TOP, activities above an existing instance of the target in the task are
          // removed instead of stacking another copy.
          activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          startActivity(activity)
          finish()
        }
      }
    }

  /**
   * Returns true only when the error flag is false; a missing flag defaults to true, so an
   * unauthorized user sees the error text and the user name is left unchanged.
   */
  private fun updateConnectionStatus(): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val connectionError = prefs.getBoolean(getString(R.string.polar_connection_error), true)
    Utilities.logMessage(this, "polar activity update data invoked, error: $connectionError")
    val status = findViewById<TextView>(R.id.polar_connection_status)
    val userName = findViewById<TextView>(R.id.polar_user_name)
    val storedUserName = prefs.getString(getString(R.string.polar_user_name), "")

    if (!connectionError) {
      status.text = getString(R.string.ok_button_text)
      userName.text = storedUserName
    } else {
      status.text = getString(R.string.error_status)
      return false
    }
    return true
  }

  fun deauthorizePolar(v: View) {
    // remove current authorization for Polar
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val prefsEditor = prefs.edit()
    prefsEditor.putBoolean(getString(R.string.polar_connection_error), true)
    prefsEditor.commit()
    Utilities.logMessage(
      this,
      "store polar connection error: check value = " +
        prefs.getBoolean(getString(R.string.polar_connection_error), true),
    )
    SyncSettings.clearSource(this, "polar")

    lifecycleScope.launch(Dispatchers.IO) {
      // delete user at Polar
      PolarSync.deletePolarUser(this@PolarActivity)
    }
    // terminate this activity
    finish()
  }

  fun onClickPolarIcon(v: View) {
    // icon clicked, request authorization at Polar and get the code after successful authorization
    PolarSync.openAuthorization(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // draw the layout edge to edge on the entire screen
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_polar)
  }

  /**
   * Replaces the stored intent so onResume reads the link data from this new delivery rather than
   * from the intent that first started the activity.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
  }

  override fun onPause() {
    super.onPause()
    // Matches the registration in onResume; the receiver is registered only while the activity is
    // in the foreground.
    unregisterReceiver(connectionReceiver)
  }

  override fun onResume() {
    super.onResume()
    invokedByUser = false
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val syncPrefs = Utilities.getSyncPreferences(this)
    // Not exported, so only broadcasts sent from within this app reach the receiver.
    ContextCompat.registerReceiver(
      this,
      connectionReceiver,
      IntentFilter("nl.tornebex.healthsync." + "POLARCONNECTIONSETTINGSUPDATE"),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    val intent = getIntent()
    var handledAuthorization = false
    if (intent != null) {
      val appLinkData = intent.data
      if (appLinkData != null) {
        val appLinkScheme = appLinkData.getScheme()
        val prefsEditor = prefs.edit()
        val syncPrefsEditor = syncPrefs.edit()
        if ("nl.tornebex.healthsync" == appLinkScheme) {
          // the link data is handled once; clear it so a later resume does not handle it again
          intent.data = null
          val code = appLinkData.getQueryParameter("code")
          val state = appLinkData.getQueryParameter("state")
          val statusView = findViewById<TextView>(R.id.polar_connection_status)
          Utilities.logMessage(this, "polar authorization with code present: ${code != null} and state $state")
          // A code is accepted only when state equals "healthsync" and a code is present; any
          // other link marks the connection as failed.
          if ("healthsync" == state && code != null) {
            // put code in sync prefs
            syncPrefsEditor.putString(getString(R.string.polar_code), code)
            syncPrefsEditor.commit()
            prefsEditor.putBoolean(getString(R.string.polar_connection_error), false)
            prefsEditor.putBoolean(getString(R.string.encrypted_polar), true)
            prefsEditor.apply()
            statusView.text = getString(R.string.processing_oauth_authorization)
            // request token using obtained authorization code
            PolarSync.requestTokenAsync(this, code)
            handledAuthorization = true
          } else {
            statusView.text = getString(R.string.error_status)
            prefsEditor.putBoolean(getString(R.string.polar_connection_error), true)
            prefsEditor.apply()
          }
        }
      }
    }
    if (intent != null &&
      intent.getBooleanExtra(getString(R.string.invoked_by_user), false)
    ) {
      invokedByUser = true
    }
    // After a fresh code the status keeps the processing text; refreshing here would show OK
    // before the token request has finished, so the broadcast receiver does that refresh later.
    if (!handledAuthorization) {
      updateConnectionStatus()
    }
  }

  companion object
}
