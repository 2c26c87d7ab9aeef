/*
 * Handles a boot broadcast in three steps: it logs the action, stores the current wall-clock time
 * as the last boot time in the default shared preferences, and starts a data sync. The timestamp
 * is written with commit, which is synchronous, so it is saved before the sync is started.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.Utilities

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, aIntent: Intent) {
        Utilities.logInfo(context, "received boot message: " + aIntent.action)

        // store boot time in preferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putLong(
            context.getString(R.string.last_boot_time),
            System.currentTimeMillis()
        ).commit()

        // start data sync
        Utilities.startSync(context, false)
    }
}
