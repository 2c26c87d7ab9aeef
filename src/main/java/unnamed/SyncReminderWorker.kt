package unnamed

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.util.Utilities

/**
 * Reminds the sync when the periodic work stays away: like the server's automatic sync check, a
 * last sync older than the maximum age starts a sync at once.
 */
class SyncReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        val lastTimeSynced = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(context.getString(R.string.last_time_synced), 0L)
        // Never synced (0) is no overdue sync.
        if (Utilities.isAutomaticSyncEnabled(context) && lastTimeSynced > 0
            && lastTimeSynced < System.currentTimeMillis() - Utilities.getMaxAge(context)) {
            Utilities.logMessage(context, "sync reminder: last sync is overdue, start sync")
            Utilities.runAutomaticSync(context)
        }
        return Result.success()
    }

    companion object {

        private const val UNIQUE_WORK_NAME = "health_sync_reminder_worker_unique_01"

        /** Checks once per maximum age; an existing schedule stays. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                SyncReminderWorker::class.java,
                Utilities.getMaxAge(context),
                TimeUnit.MILLISECONDS
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
