/*
 * Runs one sync pass as a foreground service. onStartCommand posts an ongoing notification,
 * promotes the service to the foreground (with the data-sync type on Q and later) and launches
 * SyncWorker.runSync on an IO scope, unless the previous pass job is still active. The coroutine
 * flags SyncStatusHolder as foreground while it runs. Its finally block removes the notification
 * and stops the service whether the pass ran, returned false or threw. onDestroy cancels the
 * scope, so a pass that is still running when the service is destroyed is cancelled with it.
 */
package nl.tornebex.healthsync

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.SyncStatusHolder
import nl.tornebex.healthsync.util.Utilities

/**
 * The sync in a foreground service: one sync pass under a notification, then the service stops.
 */
class SyncFGService : Service() {

    /**
     * The SupervisorJob keeps the scope usable after a pass fails, so a later start can still
     * launch a pass.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The pass of this service; a start while it runs joins it. */
    var pass: Job? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Utilities.updateNotifications(this)
        val notification = NotificationCompat.Builder(this, "notfication_messages_channel_id")
            .setSmallIcon(R.drawable.ic_notification_modern)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.widget_sync_is_running))
            .setOngoing(true)
            .build()
        // This runs on every start, including a start that only joins a running pass, so each
        // foreground start is answered with startForeground.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        // This is true both before the first start (the job is null) and after a pass has
        // completed, so only then does a new pass begin.
        if (pass?.isActive != true) {
            pass = scope.launch {
                SyncStatusHolder.INSTANCE.setForeground(true)
                try {
                    SyncWorker.runSync(this@SyncFGService)
                } finally {
                    SyncStatusHolder.INSTANCE.setForeground(false)
                    ServiceCompat.stopForeground(this@SyncFGService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        // The service is not restarted after the system kills it; the next trigger starts a fresh
        // pass.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 9971
    }
}
