/*
 * Connects the app to Health Connect and shows the connection's status. onCreate registers a
 * permission-request launcher, asks HealthConnectWriter whether permissions are missing, and if so
 * launches the request. The result callback writes two booleans to default shared preferences, one
 * for background reads and one for history reads, then finishes the activity. onResume reads those
 * booleans plus a connection-error flag back into three TextViews. The deauthorize and onClickIcon
 * handlers revoke access or open the system Health Connect settings.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import androidx.activity.result.ActivityResultLauncher

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.Utilities

class HealthConnectActivity : AppCompatActivity() {
    private lateinit var client: HealthConnectClient

    /**
     * This must be registered in onCreate. The Activity Result API rejects registration once the
     * activity has reached STARTED.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Set<String>>

    private fun launchHealthConnectSettings() {
        val scope = lifecycleScope
        // The coroutine is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed before it runs.
        scope.launch {
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            startActivity(intent)
        }
    }

    /**
     * Both flags are always written, false when a permission is absent. The stored values
     * therefore reflect only the latest grant result, never an earlier one.
     */
    private fun saveGrantedPermissions(context: HealthConnectActivity, grantedPermissions: Set<String>) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        // For example, a result holding only READ_HEALTH_DATA_HISTORY stores false for background
        // reads and true for history reads.
        if (grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
            editor.putBoolean(context.getString(R.string.sync_hc_in_background), true)
            Utilities.writeLog(context, "HC in background permission granted")
        } else {
            editor.putBoolean(context.getString(R.string.sync_hc_in_background), false)
            Utilities.writeLog(context, "HC in background permission not granted or unknown")
        }
        if (grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_HISTORY")) {
            editor.putBoolean(context.getString(R.string.sync_hc_history), true)
            Utilities.writeLog(context, "HC history permission granted")
        } else {
            editor.putBoolean(context.getString(R.string.sync_hc_history), false)
            Utilities.writeLog(context, "HC history permission not granted or unknown")
        }
        // commit writes synchronously, so the flags are on disk before finish() returns control.
        editor.commit()
        context.finish() // Instead of returning a result, just finish the activity
    }

    private fun updateStatusViews() {
        var statusText: String
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // connection status
        val connectionError = prefs.getBoolean(getString(R.string.hc_connection_error), false)
        val tvHCConnectionError: TextView = findViewById(R.id.health_connect_connection_status)
        if (!connectionError) {
            statusText = getString(R.string.ok_button_text)
            tvHCConnectionError.setText(statusText)
        } else {
            statusText = getString(R.string.error_status)
            tvHCConnectionError.setText(statusText)
        }
        // read permissions
        val backgroundReadAllowed = prefs.getBoolean(getString(R.string.sync_hc_in_background), false)
        val historyReadAllowed = prefs.getBoolean(getString(R.string.sync_hc_history), false)
        val columnBackgroundRead : TextView = findViewById(R.id.health_connect_background_read_status)
        val columnHistoryRead : TextView = findViewById(R.id.health_connect_history_read_status)

        if (backgroundReadAllowed) {
            statusText = getString(R.string.allowed_text)
            columnBackgroundRead.setText(statusText)
        } else {
            statusText = getString(R.string.not_allowed_text)
            columnBackgroundRead.setText(statusText)
        }
        if (historyReadAllowed) {
            statusText = getString(R.string.allowed_text)
            columnHistoryRead.setText(statusText)
        } else {
            statusText = getString(R.string.not_allowed_text)
            columnHistoryRead.setText(statusText)
        }
    }

    /**
     * This is public and takes a View so a layout can bind it as a click handler.
     */
    fun deauthorize(view: View) {
        val providerId = "health_connect"
        // This runs before and outside the try, so an exception thrown here is not caught below.
        nl.tornebex.healthsync.util.SyncSettings.deauthorizeService(this, providerId)
        try {
            // To revoke the connection with Health Connect fully (through code)
            val client = HealthConnectClient.getOrCreate(this)

            // runBlocking holds the calling thread until revokeAllPermissions returns.
            runBlocking(block = {
                client.permissionController.revokeAllPermissions()
                Utilities.writeLog(this@HealthConnectActivity, "hc revoked all permissions")
            })
        } catch (e: Exception) {
            // Any failure, including from getOrCreate, is only logged. finish() still runs
            // afterwards.
            Utilities.writeLog(this, "exception while deauth HC: $e")
        }
        this.finish()
    }

    fun onClickIcon(view: View) {
        launchHealthConnectSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_connect)
        client = HealthConnectClient.getOrCreate(this)
        // The callback receives the set of permission strings the user granted, which may be empty
        // if they declined everything.
        permissionLauncher = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            saveGrantedPermissions(this, granted)
        }
        // Asks for the permissions while any is missing.
        val writer = HealthConnectWriter(this)
        lifecycleScope.launch {
            // The request launches only when the second value of the checkPermissions pair is
            // false.
            if (!writer.checkPermissions().second) permissionLauncher.launch(writer.buildPermissionSet(true, true, true))
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Refreshes on every resume, for example after returning from the settings screen opened by
     * the icon.
     */
    override fun onResume() {
        super.onResume()
        updateStatusViews()
    }
}
