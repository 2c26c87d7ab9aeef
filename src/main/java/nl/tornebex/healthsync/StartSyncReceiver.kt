/*
 * Responds to the trigger-sync broadcast and ignores every other action. When the device is
 * connected and either the REST API flag is off or weight sync is enabled, it schedules sync
 * through SyncScheduler.scheduleOnStartup; otherwise it starts the sync service directly. Any
 * exception is logged and not rethrown.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.ConnectionChecker
import nl.tornebex.healthsync.util.HuaweiHealthHelper
import nl.tornebex.healthsync.util.Utilities

class StartSyncReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        // Kotlin's nullable equals returns false for a null intent or action, so those skip all
        // work.
        if (intent?.getAction().equals("nl.tornebex.healthsync.trigger_sync_process")) {
            try {

                Utilities.logMessage(context, "widget receiver start sync")

                // The REST API flag defaults to true, so with the key missing, scheduling requires
                // weight sync to be enabled.
                val restApi = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.huawei_health_rest_api), true)

                if (ConnectionChecker.isConnected(context) && (!restApi || HuaweiHealthHelper.isWeightSyncEnabled(context))) {

                    SyncScheduler.scheduleOnStartup(context)
                } else {

                    SyncScheduler.startSyncService(context)
                    return
                }
            } catch (e: Exception) {
                Utilities.logMessage(context, "widget receiver exception: " + Utilities.exceptionToString(e))
                return
            }
        }
    }
}
